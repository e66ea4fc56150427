precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputTexture;
uniform float time;
uniform vec2 size;
// grey with moving television noise
void main() {
  vec4 c = texture2D(inputTexture, textureCoordinate);
  float grey = dot(c.rgb, vec3(0.299, 0.587, 0.114));
  float noise = fract(sin(dot(textureCoordinate * size + time, vec2(12.9898, 78.233))) * 43758.5453);
  gl_FragColor = vec4(vec3(mix(grey, noise, 0.25)), c.a);
}
