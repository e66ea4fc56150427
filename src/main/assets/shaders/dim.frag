precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputTexture;
uniform float time;
uniform vec2 size;
// darker, as at dusk
void main() {
  vec4 c = texture2D(inputTexture, textureCoordinate);
  gl_FragColor = vec4(c.rgb * 0.6, c.a);
}
