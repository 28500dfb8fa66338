precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uImage;
uniform sampler2D uMask;
uniform float uMaskIndex;
uniform float uStrength;
void main() {
    vec4 c = texture2D(uImage, vTexCoord);
    vec3 m = step(0.99, texture2D(uMask, vTexCoord).rgb);
    float inside = 1.0 - step(0.5, abs(dot(m, vec3(4.0, 2.0, 1.0)) - uMaskIndex));
    vec3 r = (c.rgb - 0.5) * (uStrength * 2.0) + 0.5;
    gl_FragColor = vec4(mix(c.rgb, clamp(r, 0.0, 1.0), inside), c.a);
}
