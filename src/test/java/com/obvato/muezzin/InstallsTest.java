/*
 * Checks the install reports that JamaatCheck.run and Installs.report send, as recorded in
 * Server.installs. Each report carries the install id, the app kind, and a mosque key taken from a
 * URL's host.
 */
package com.obvato.muezzin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class InstallsTest extends WithStandIn {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aJobRunReportsOncePerTwentyHoursOrAtOnceOnAChange() {
        Prefs.pickMosque(app, "https://blr.mosque-times.example", "Masjid-e-Noor");
        // The first run reports. A second run for the same mosque adds nothing, while picking
        // another mosque reports again at once.
        JamaatCheck.run(app);
        assertEquals(1, Server.installs.size());
        JSONObject report = Server.installs.get(0);
        assertEquals(Prefs.installId(app), report.optString("id"));
        assertEquals("mobile", report.optString("app"));
        assertEquals("blr", report.optString("mosque"));

        JamaatCheck.run(app);
        assertEquals(1, Server.installs.size());
        Prefs.pickMosque(app, "https://dhk.mosque-times.example", "Baitul Mukarram");
        JamaatCheck.run(app);
        assertEquals("dhk", Server.installs.get(1).optString("mosque"));
    }

    @Test
    public void theMosqueIsTheSubdomainOfTheBaseHost() {
        // The key is everything before the base host, so a nested subdomain keeps both labels. The
        // bare base host sends JSON null.
        Prefs.pickMosque(app, "https://east.dhaka.mosque-times.example", "Nested");
        Installs.report(app);
        assertEquals("east.dhaka", last().optString("mosque"));

        Prefs.pickMosque(app, "https://mosque-times.example", "Base");
        Installs.report(app);
        assertEquals(JSONObject.NULL, last().opt("mosque"));

        // With staff on and a watch stored, the watch URL's host decides: dhk, even though the
        // stored mosque is the bare base host.
        Prefs.setStaff(app, true);
        Prefs.setTvWatch(app, "https://dhk.mosque-times.example/tv/t1");
        Installs.report(app);
        assertEquals("dhk", last().optString("mosque"));
    }

    private static JSONObject last() {
        return Server.installs.get(Server.installs.size() - 1);
    }
}
