precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputTexture;
uniform float time;
uniform vec2 size;
// stronger colours and contrast
void main() {
  vec4 c = texture2D(inputTexture, textureCoordinate);
  float grey = dot(c.rgb, vec3(0.299, 0.587, 0.114));
  vec3 vivid = mix(vec3(grey), c.rgb, 1.6);
  gl_FragColor = vec4(clamp((vivid - 0.5) * 1.3 + 0.5, 0.0, 1.0), c.a);
}
