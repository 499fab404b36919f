/*
 * Runs the inherited post-processing job tests with true passed to both the constructor and the
 * host start.
 */
package com.adobe.fmdita.postprocess;

import org.junit.jupiter.api.BeforeAll;

class UuidModeJobsTest extends PostProcessJobs {

    UuidModeJobsTest() {
        super(true);
    }

    @BeforeAll
    static void startHost() throws Exception {
        start(true);
    }
}
