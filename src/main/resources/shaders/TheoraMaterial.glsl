// TheoraMaterial's shader: Shader defines VERTEX or FRAGMENT in front of this file.
#ifdef GL_ES
precision mediump float;
#endif

varying vec2 v_texCoords;

#ifdef VERTEX
attribute vec4 a_position;
attribute vec2 a_texCoord0;

void main()
{
	v_texCoords = a_texCoord0;
	gl_Position = a_position;
}
#endif

#ifdef FRAGMENT
uniform sampler2D u_planeY;
uniform sampler2D u_planeU;
uniform sampler2D u_planeV;

void main()
{
	// The planes are Alpha textures.  Same conversion as TheoraMaterial.get(): 1192, 1634, 833,
	// 400 and 2066 over 1024.
	float y = max(texture2D(u_planeY, v_texCoords).a * 255.0 - 16.0, 0.0) * 1.1640625;
	float u = texture2D(u_planeU, v_texCoords).a * 255.0 - 128.0;
	float v = texture2D(u_planeV, v_texCoords).a * 255.0 - 128.0;

	gl_FragColor = vec4(vec3(y + v * 1.595703125, y - v * 0.8134765625 - u * 0.390625, y + u * 2.017578125) / 255.0, 1.0);
}
#endif
