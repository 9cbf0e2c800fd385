// Stand-in for the Titanium SDK's ITiAppInfo, which no registry here serves: called members only.
package org.appcelerator.titanium;

public interface ITiAppInfo
{
	String getId();
	String getGUID();
}
