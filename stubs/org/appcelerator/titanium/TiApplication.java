// Stand-in for the Titanium SDK's TiApplication, which no registry here serves.
package org.appcelerator.titanium;

/**
 * Empty here, so none of the SDK application's own onCreate start-up runs and only
 * android.app.Application's behaviour applies.
 */
public class TiApplication extends android.app.Application
{
}
