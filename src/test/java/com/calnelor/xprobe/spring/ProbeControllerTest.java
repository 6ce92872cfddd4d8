/*
 * Drives the /x-probe endpoints through MockMvc against the example application, plus one extra
 * health indicator whose status a static field switches. PUT sets readiness and GET reads it back.
 * Liveness and startup follow the aggregated health, and pre-stop holds readiness down while it
 * waits. All tests share one application context and its readiness state, so the @After hook puts
 * that state back to UP after each test.
 */
package com.calnelor.xprobe.spring;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import com.calnelor.xprobe.example.ExampleApplication;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = {ExampleApplication.class, ProbeControllerTest.SwitchedHealth.class}, properties = "server.port=8181")
@AutoConfigureMockMvc
public class ProbeControllerTest {

    // Marks a request as coming from a non-loopback host; the tests expect such callers to get 400
    // with body BAD IP from PUT and pre-stop.
    private static final RequestPostProcessor OUTSIDE = request -> {
        request.setRemoteHost("127.0.0.2");
        return request;
    };

    // Volatile because the indicator reads it on whichever thread serves a request, including the
    // pre-stop hook thread.
    private static volatile Status health = Status.UP;

    @TestConfiguration
    static class SwitchedHealth {
        @Bean
        HealthIndicator switched() {
            // Builds health from the field on every call, so flipping the field takes effect on
            // the next probe.
            return () -> Health.status(health).build();
        }
    }

    @Autowired
    private MockMvc mvc;

    @After
    public void reset() throws Exception {
        // Restores both health and readiness so each test starts from UP, whatever order JUnit
        // runs them in.
        health = Status.UP;
        mvc.perform(put("/x-probe/readiness/up"));
    }

    @Test
    public void readinessFollowsPut() throws Exception {
        mvc.perform(get("/x-probe/readiness")).andExpect(status().isOk()).andExpect(content().string("UP"));
        mvc.perform(put("/x-probe/readiness/down")).andExpect(status().isOk()).andExpect(content().string("DOWN"));
        mvc.perform(get("/x-probe/readiness")).andExpect(status().isForbidden()).andExpect(content().string("DOWN"));
        // The value is matched without regard to case: "Up" is accepted and answered as UP.
        mvc.perform(put("/x-probe/readiness/Up")).andExpect(status().isOk()).andExpect(content().string("UP"));
    }

    @Test
    public void putRejectsOutsideCallerAndOtherValues() throws Exception {
        mvc.perform(put("/x-probe/readiness/down").with(OUTSIDE))
                .andExpect(status().isBadRequest()).andExpect(content().string("BAD IP"));
        // An unknown value gets 400, but the body still reports the unchanged state, UP, which the
        // GET below confirms with 200.
        mvc.perform(put("/x-probe/readiness/sideways"))
                .andExpect(status().isBadRequest()).andExpect(content().string("UP"));
        mvc.perform(get("/x-probe/readiness")).andExpect(status().isOk());
    }

    @Test
    public void livenessAndStartupFollowHealth() throws Exception {
        // Both probes read the same indicator: UP maps to 200 and DOWN to 403, with the status
        // echoed in the JSON body.
        for (String probe : new String[]{"/x-probe/liveness", "/x-probe/startup"}) {
            health = Status.UP;
            mvc.perform(get(probe)).andExpect(status().isOk()).andExpect(jsonPath("$.status").value("UP"));
            health = Status.DOWN;
            mvc.perform(get(probe)).andExpect(status().isForbidden()).andExpect(jsonPath("$.status").value("DOWN"));
        }
    }

    @Test
    public void preStopTakesReadinessDownWhileItWaits() throws Exception {
        mvc.perform(post("/x-probe/hooks/pre-stop?timeout=0").with(OUTSIDE))
                .andExpect(status().isBadRequest()).andExpect(content().string("BAD IP"));
        AtomicReference<String> answer = new AtomicReference<>();
        // Pre-stop blocks, so it runs on its own thread while this thread polls readiness.
        Thread hook = new Thread(() -> {
            try {
                answer.set(mvc.perform(post("/x-probe/hooks/pre-stop?timeout=0")).andReturn().getResponse().getContentAsString());
            } catch (Exception ignored) {
            }
        });
        hook.start();
        int readiness = 200;
        // Polls every 10 ms, at most 500 times (about 5 seconds), until readiness reads 403.
        for (int i = 0; i < 500 && readiness != 403; i++) {
            Thread.sleep(10);
            readiness = mvc.perform(get("/x-probe/readiness")).andReturn().getResponse().getStatus();
        }
        assertEquals(403, readiness);
        // The hook must still be waiting once readiness is down; interrupting it ends the wait,
        // and its answer is then ok.
        assertTrue(hook.isAlive());
        hook.interrupt();
        hook.join(5000);
        assertEquals("ok", answer.get());
    }

    @Test
    public void helpNamesThePortInForce() throws Exception {
        // The help text embeds the port in force, 8181 from this test's properties.
        mvc.perform(get("/x-probe/help")).andExpect(content().contentTypeCompatibleWith("text/plain"))
                .andExpect(content().string(containsString("curl -X PUT http://127.0.0.1:8181/x-probe/readiness/down")));
    }
}
