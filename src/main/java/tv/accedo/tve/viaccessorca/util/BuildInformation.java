package tv.accedo.tve.viaccessorca.util;

/**
 * Information about the running build, shared by the whole process.
 */
public final class BuildInformation {

    private static final BuildInformation INSTANCE = new BuildInformation();

    private BuildInformation() {
    }

    public static BuildInformation getInstance() {
        return INSTANCE;
    }
}
