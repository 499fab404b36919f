/*
 * Runs the shared post-processing tests with UUID mode off.
 */
package com.adobe.fmdita.postprocess;

import org.junit.jupiter.api.BeforeAll;

class PathModeJobsTest extends PostProcessJobs {

    PathModeJobsTest() {
        super(false);
    }

    @BeforeAll
    static void startHost() throws Exception {
        start(false);
    }
}
