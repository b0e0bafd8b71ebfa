// Stand-in for Titanium's SDK. Titanium decrypts the slice here; this stand-in decodes nothing and
// returns a copy of bytes[offset, offset + length), failing when that range runs past the data.
package org.appcelerator.titanium;

public class TiVerify
{
	public static byte[] filterDataInRange(byte[] bytes, int offset, int length)
	{
		byte[] data = new byte[length];
		System.arraycopy(bytes, offset, data, 0, length);
		return data;
	}
}
