package app.report;


import org.acra.config.CoreConfiguration;

import org.acra.interaction.ReportInteraction;

/**
 * Report interactions are always enabled
 */

public abstract class ReportInteractionHandler {
    public static boolean isEnabled(ReportInteraction interaction, CoreConfiguration config) {
        // The config must not be null; the result is always true.
        java.util.Objects.requireNonNull(config);
        return true;
    }
}
