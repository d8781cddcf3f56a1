package com.dalnoro.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.DeviceStandIn;
import standin.MdmServer;

/** The server stand-in on a free port, and the agent enrolling with it as a device runs it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {

    static final String TOKEN = "enroll-token";
    static final String PIN = "1234";

    Application app;
    File files;
    MdmServer server;
    ServiceController<AgentService> service;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        files = Files.createTempDirectory("files").toFile();
        server = new MdmServer(0, TOKEN, PIN, files);
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        server.stop();
    }

    Intent enrollment(String scheme, String pin) {
        return new Intent().putExtra("server", scheme + "://localhost:" + server.port())
                .putExtra("token", TOKEN).putExtra("pin", pin);
    }

    /** MainActivity started with enrollment extras, then the service that it starts. */
    AgentService enroll(String pin) throws Exception {
        DeviceStandIn.launch(enrollment("https", pin));
        service = DeviceStandIn.runStartedService();
        sync(service.get());
        return service.get();
    }

    /** One sync cycle on the service's thread, the main looper idled meanwhile as on a device. */
    static void sync(AgentService s) throws Exception {
        Future<?> done = s.executor.submit(s::sync);
        while (!done.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String sha256(byte[] data) throws Exception {
        return String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }
}
