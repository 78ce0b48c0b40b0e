/*
 * Supplies the concrete app identity that the shared daemon service builds on: its display name,
 * its package, and the service and activity classes that the base service uses for intents and
 * notifications.
 */
package berserker.android.apps.sshdroid;

import berserker.android.apps.sshdroidlib.IDaemonService;

public class DaemonService extends IDaemonService
{
    private PackageMarker core = new PackageMarker();

    @Override
    public final String getAppName() {
        return "SSHDroid";
    }

    @Override
    public final Package getAppPackage() {
        // The package comes from the PackageMarker instance's class, so it follows wherever that
        // class is placed.
        return core.getClass().getPackage();
    }

    @Override
    public final Class getServiceClass()
    {
        return DaemonService.class;
    }

    @Override
    public final Class getHelpActivityClass()
    {
        return HelpActivity.class;
    }

    @Override
    public final Class getKeysActivityClass()
    {
        return KeysActivity.class;
    }

    @Override
    public final Class getMainActivityClass()
    {
        return MainActivity.class;
    }

    @Override
    public final Class getOptionsActivityClass()
    {
        return OptionsActivity.class;
    }
}
