package com.prilavia.ci;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A component's name and version, as its jar's manifest gives them.
 */
public final class ManifestProductInfo {

    private final String name;
    private final String version;

    private ManifestProductInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * @return The info from the manifest whose Implementation-Title is component; the version is
     *         "unknown" when there is none, e.g. when run from classes
     */
    public static ManifestProductInfo loadProductInfo(String component) {
        // Any exception from any manifest ends the whole scan, and the version falls back to
        // "unknown".
        try {
            // Every manifest on the class path is read in turn; the first whose title is component
            // and which has a version wins.
            for (URL url : Collections.list(ManifestProductInfo.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
                try (InputStream in = url.openStream()) {
                    Attributes attributes = new Manifest(in).getMainAttributes();
                    String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                    if (component.equals(attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE)) && version != null) {
                        return new ManifestProductInfo(component, version);
                    }
                }
            }
        }
        catch (Exception e) {
            // no manifest to read: the version stays unknown
        }
        return new ManifestProductInfo(component, "unknown");
    }

    @Override
    public final String toString() {
        // For "tool" and "1.2" this gives "tool v1.2".
        return name + " v" + version;
    }
}
