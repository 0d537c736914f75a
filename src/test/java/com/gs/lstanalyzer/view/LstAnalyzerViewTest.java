/*
 * Boots the assembled Eclipse product inside the JUnit JVM and runs each view job there. It starts
 * from the product's config.ini and adds test-classes as a bundle. The instance and configuration
 * areas are redirected to fresh folders under target. The workbench application runs on a daemon
 * thread, and the plug-in bundle is found by its symbolic name. Each test then loads
 * LstAnalyzerViewJobs through that bundle and calls one job reflectively, so the job sees the
 * plug-in's classes.
 */
package com.gs.lstanalyzer.view;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the Eclipse IDE that bin/assemble.sh put together, with target/test-classes as a fragment
 * of the plug-in, and runs each job of LstAnalyzerViewJobs inside it, with the plug-in's class loader.
 */
class LstAnalyzerViewTest {

    /**
     * Found once during startup. Every job is loaded through this bundle's class loader.
     */
    private static Bundle plugin;

    @BeforeAll
    static void startWorkbench() throws Throwable {
        Path target = Path.of("target").toAbsolutePath();
        Properties ini = new Properties();
        try (Reader r = Files.newBufferedReader(target.resolve("eclipse/configuration/config.ini"))) {
            ini.load(r);
        }
        Map<String, String> props = new HashMap<>();
        ini.forEach((k, v) -> props.put((String) k, (String) v));
        // Adds test-classes as a reference bundle beside the product's own bundles, so the jobs
        // are reachable through the plug-in.
        props.put("osgi.bundles", props.get("osgi.bundles") + ",reference:file:" + target.resolve("test-classes"));
        props.put("osgi.instance.area", target.resolve("test-workspace").toString());
        props.put("osgi.configuration.area", target.resolve("test-configuration").toString());
        // Each run discards cached framework state and resolves the bundles again.
        props.put("osgi.clean", "true");
        // JUnit and opentest4j come from the application class loader, so assertion failures
        // thrown inside the framework are the same classes the runner reports.
        props.put("org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*");
        props.put("osgi.parentClassloader", "app");
        EclipseStarter.setInitialProperties(props);
        BundleContext context = EclipseStarter.startup(new String[0], null);
        // EclipseStarter.run blocks while the workbench runs, so it gets its own daemon thread and
        // the JVM can still exit when the tests end.
        Thread workbench = new Thread(() -> {
            try {
                EclipseStarter.run(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "workbench");
        workbench.setDaemon(true);
        workbench.start();
        for (Bundle b : context.getBundles()) {
            if ("com.gs.tool.lstanalyzer".equals(b.getSymbolicName())) plugin = b;
        }
        // No test starts until a workbench window exists.
        run("awaitWorkbench");
    }

    private static void run(String job) throws Throwable {
        try {
            plugin.loadClass(LstAnalyzerViewTest.class.getPackageName() + ".LstAnalyzerViewJobs")
                    .getMethod(job).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper, so the job's own assertion failure or exception is
            // what JUnit reports.
            throw e.getCause();
        }
    }

    @Test void opensFromShowView() throws Throwable { run("opensFromShowView"); }
    @Test void parseFailureShowsErrorDialog() throws Throwable { run("parseFailureShowsErrorDialog"); }
    @Test void conflictBoxFiltersParents() throws Throwable { run("conflictBoxFiltersParents"); }
    @Test void filterTextUsesChosenColumn() throws Throwable { run("filterTextUsesChosenColumn"); }
    @Test void headerClickSortsAndReverses() throws Throwable { run("headerClickSortsAndReverses"); }
    @Test void selectedProjectLoadsNewestLst() throws Throwable { run("selectedProjectLoadsNewestLst"); }
    @Test void changedLstReloadsAndDeleteClears() throws Throwable { run("changedLstReloadsAndDeleteClears"); }
}
