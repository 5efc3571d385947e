package com.raldavel.display;

/**
 * Textures are untyped. Callers cast the result for the index they ask for.
 */
public interface TextureProvider
{
	/**
	 * @param idx
	 * @return	returns the object referenced by idx
	 */
	public Object getTexture(int idx);

}
