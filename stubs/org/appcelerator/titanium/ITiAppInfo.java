// Stand-in for Titanium's SDK: the app's own info, of which AssetCryptImpl reads the deploy type.
package org.appcelerator.titanium;

public interface ITiAppInfo
{
	String getDeployType();
}
