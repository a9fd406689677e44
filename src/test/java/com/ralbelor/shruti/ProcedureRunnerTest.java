package com.ralbelor.shruti;

import static com.ralbelor.shruti.TestSupport.PASSWORD;
import static com.ralbelor.shruti.TestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4: the procedure runner, opened from Home's Create-case grid. */
@RunWith(RobolectricTestRunner.class)
public class ProcedureRunnerTest {

    @Test
    public void tileWithoutPasscodeOpensRunnerAtOnce() throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(USER, PASSWORD));
        ProcedureRunnerActivity pra = RunnerSupport.open(home, "Patient Intake");
        assertEquals("Patient Intake", pra.getTitle().toString());
        assertNotNull(RunnerSupport.current(pra).findViewById(R.id.procedure_begin));
        RunnerSupport.begin(pra, "NC001");
        assertEquals("Welcome. This form records a new patient.", RunnerSupport.currentPage(pra).element.question);
        assertNull(RunnerSupport.reviewPage(pra));
    }
}
