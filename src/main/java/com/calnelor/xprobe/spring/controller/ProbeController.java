/*
 * Serves HTTP probe endpoints under /x-probe. Readiness reports an in-memory flag, while liveness
 * and startup both report the actuator health result, and each answers 403 when the state is not
 * UP. The flag is the only mutable state shared across requests. It changes only through the
 * readiness PUT from a local caller, or through the pre-stop hook, which sets it DOWN and then
 * blocks the request thread before replying.
 */
package com.calnelor.xprobe.spring.controller;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.boot.actuate.health.Status;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/x-probe")
public class ProbeController {

    /**
     * Callers allowed to change state. These are matched exactly against getRemoteHost, which can
     * yield a name such as localhost or an address literal.
     */
    private final static Set<String> LOCAL_ADDR = new HashSet<String>();

    static {
        LOCAL_ADDR.add("0:0:0:0:0:0:0:1");
        LOCAL_ADDR.add("127.0.0.1");
        LOCAL_ADDR.add("localhost");
    }

    private final HealthEndpoint healthEndpoint;

    public ProbeController(HealthEndpoint healthEndpoint) {
        this.healthEndpoint = healthEndpoint;
    }

    /**
     * Used only to fill in the help text, and falls back to 8080 when server.port is unset.
     */
    @Value("${server.port:8080}")
    private int port;

    /**
     * Volatile so that a write from one request thread is seen by probe reads on other threads. It
     * only ever holds "UP" or "DOWN".
     */
    private volatile String readiness = "UP";

    @GetMapping("/readiness")
    public ResponseEntity<String> readiness() {
        // The case-sensitive match works because every stored value is upper-cased first.
        if (readiness.equals("UP")) {
            return ResponseEntity.ok(this.readiness);
        }
        return new ResponseEntity<>(readiness, HttpStatus.FORBIDDEN);
    }

    @GetMapping("/liveness")
    public ResponseEntity<Health> liveness() {
        Health health = this.healthEndpoint.health();
        // Compares by reference against the Status.UP constant, so any other status gives 403 with
        // the health body.
        if (health.getStatus() == Status.UP) {
            return ResponseEntity.ok(health);
        }
        return new ResponseEntity<>(health, HttpStatus.FORBIDDEN);
    }


    /**
     * startup probe
     *
     * @return startup probe
     */
    @GetMapping("/startup")
    public ResponseEntity<Health> startup() {
        // Shares the liveness logic, so startup passes as soon as health is UP.
        return liveness();
    }


    @PutMapping("/readiness/{readiness}")
    public ResponseEntity<String> putReadiness(@PathVariable("readiness") String readiness, HttpServletRequest request) {
        // Non-local callers get 400 before the value is even checked.
        if (!LOCAL_ADDR.contains(request.getRemoteHost())) {
            return ResponseEntity.badRequest().body("BAD IP");
        }
        // For example, "Up" passes and is stored as "UP", while "ready" gets 400 with the
        // unchanged current state as the body.
        if (!(readiness.equalsIgnoreCase("UP") || readiness.equalsIgnoreCase("DOWN"))) {
            return ResponseEntity.badRequest()
                    .body(this.readiness);
        }
        this.readiness = readiness.toUpperCase();
        return ResponseEntity.ok(this.readiness);
    }

    /**
     * preStop hook。
     *
     * @param timeout 阻塞时间
     * @param request 请求，通过request 确定ip
     * @return "ok" once the wait is over
     */
    @PostMapping("/hooks/pre-stop")
    public ResponseEntity<String> preStop(@RequestParam("timeout") int timeout, HttpServletRequest request) {
        if (!LOCAL_ADDR.contains(request.getRemoteHost())) {
            return ResponseEntity.badRequest().body("BAD IP");
        }
        // Set before the wait, so readiness returns 403 for the whole time this request blocks.
        this.readiness = "DOWN";
        // Thread.sleep takes milliseconds, so timeout=5000 blocks about 65 seconds. Any throwable,
        // including interruption, ends the wait, and the hook still answers ok.
        try {
            // wait 60 seconds plus the given timeout
            Thread.sleep(60 * 1000 + timeout);
        } catch (Throwable e) {

        }
        return ResponseEntity.ok("ok");
    }


    @GetMapping(value = "/help", produces = "text/plain")
    public String help() {
        return String.format("1. Set Readiness Probe Up: curl -X PUT http://127.0.0.1:%d/x-probe/readiness/up\n" +
                "2. Set Readiness Probe Down: curl -X PUT http://127.0.0.1:%d/x-probe/readiness/down\n", port, port);
    }
}
