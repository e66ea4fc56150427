precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputTexture;
uniform float time;
uniform vec2 size;
// a pink tint
void main() {
  vec4 c = texture2D(inputTexture, textureCoordinate);
  gl_FragColor = vec4(mix(c.rgb, vec3(1.0, 0.55, 0.75), 0.35), c.a);
}
