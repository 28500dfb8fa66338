attribute vec2 aPosition;
attribute vec2 aTexCoord;
// android.graphics.Matrix values, row-major: as a GL (column-major) mat3 it is transposed,
// so multiplying from the left applies the matrix itself.
uniform mat3 uMVPMatrix;
varying vec2 vTexCoord;
void main() {
    vTexCoord = aTexCoord;
    vec3 p = vec3(aPosition, 1.0) * uMVPMatrix;
    gl_Position = vec4(p.xy, 0.0, p.z);
}
