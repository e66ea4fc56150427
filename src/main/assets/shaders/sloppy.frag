precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputTexture;
uniform float time;
uniform vec2 size;
// the picture wobbles
void main() {
  vec2 p = textureCoordinate;
  p.x += sin(p.y * 20.0 + time * 3.0) * 0.01;
  gl_FragColor = texture2D(inputTexture, p);
}
