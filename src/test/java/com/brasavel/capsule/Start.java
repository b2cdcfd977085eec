package com.brasavel.capsule;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The start: runs the stand-in server and the app under Robolectric from the manifest's launcher
 * activity, carries out the steps given in -Dsteps (separated by ";") and prints the screen after each.
 * Steps: type:ID=TEXT, click:ID (or click:TEXT), back, wait:MS, png:FILE, and the watch's part:
 * watch:on:IMEI[,TYPE], watch:position:IMEI,LAT,LNG,BATTERY[,MODE], watch:sos:IMEI, watch:alert:IMEI,TYPE,
 * watch:chat:IMEI,TEXT, watch:voice:IMEI[,FILE], watch:picture:IMEI[,FILE[,DAY]], watch:chatpicture:IMEI[,FILE],
 * watch:commands:IMEI, watch:steps:IMEI,STEPS[,DAY], watch:friend:IMEI,FRIENDIMEI,NICK,MOBILE,
 * watch:call:IMEI[,voice], watch:cancelcall:IMEI, watch:answer:IMEI, watch:hangup:IMEI, watch:off:IMEI;
 * the platform's: server:update:VERSION,TEXT; and the phone's part: scan:TEXT (a QR code of TEXT before
 * the camera), photo[:FILE] (the camera or gallery answers), contact:NAME,NUMBER (the contact picker
 * answers), tapmap:LAT,LNG (a tap on the map), location:LAT,LNG (the phone is there; the location is allowed).
 * After each step the logged-in member's pushes reach the app.
 * The user's touches: longclick:ID|TEXT, hold:ID=MS, check:ID, drag:ID,DY, seek:ID=N, tap:ID,X,Y, swipe:TEXT,
 * row:ID,N, page:ID=N, pull:ID, send:ID.
 * In TEXT, {code} stands for the last code the stand-in made (a check code "sent" by SMS or mail, or the
 * registration code a watch shows) and {bind} for the bind code of the last watch that came online.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // Before the application is created, so that App reads the host.
        server = StandInServer.start();
        System.setProperty("capsule.host", server.host());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        System.out.println("stand-in server: " + server.host());
        AppHost host = new AppHost(server);
        host.launch();
        for (String step : System.getProperty("steps", "").split("[;\n]")) {
            if (!step.trim().isEmpty()) {
                host.run(step.trim());
            }
        }
    }
}
