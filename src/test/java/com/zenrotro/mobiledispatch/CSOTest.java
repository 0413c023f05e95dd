package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.FileObserver;

import com.zenrotro.mobiledispatch.shared.Statics;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

public class CSOTest extends AppTestBase {
    @Test
    public void theSignedCSOGoesBackToTheFTPServerAndIsMoved() throws Exception {
        // The CSO button holds a key only after the visit is uploaded. So the test first completes
        // a visit with arrival, one solution, both mileages and the status at spinner position 1.
        DispatchLogFragment fragment = openFirstVisit();
        click(fragment.getView().findViewById(R.id.bDispatchLogArrival));
        toggleSolutions(fragment, 0);
        setMileage(fragment, "10", "20");
        complete(fragment, 1);
        String sKey = waitForUpload(fragment);

        // With the FTP server out of reach the CSO is not handed on, and the technician is told.
        int nFTPPort = Statics.FTPPort;
        // Binding port 0 and closing the socket at once yields a local port that nothing listens
        // on, so the FTP connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Statics.FTPPort = closed.getLocalPort();
        }
        click(fragment.getView().findViewById(R.id.bDispatchLogCSO));
        waitFor("the message", () -> "This system is not accessible.  Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // No activity was started, so the signature app is not launched without a document.
        assertNull(shadowOf(fragment.getActivity()).peekNextStartedActivity());
        // The real port must be back before the second press, or the download would be refused
        // too.
        Statics.FTPPort = nFTPPort;

        // The CSO is downloaded and handed to the signature app.
        click(fragment.getView().findViewById(R.id.bDispatchLogCSO));
        File unsigned = new File(Statics.CSOFolder, sKey + ".pdf");
        waitFor("the signature app", () -> shadowOf(fragment.getActivity()).peekNextStartedActivity() != null);
        Intent sign = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals("com.xyzmo.signature.standalone", sign.getPackage());
        // The document is named by the visit's server key and handed over as a file URI of its
        // path in CSOFolder.
        assertEquals("file://" + unsigned.getPath(), sign.getDataString());
        assertTrue(unsigned.length() > 0);

        // The signature app leaves the signed copy beside it; the watch ends once it sees it.
        Field field = DispatchLogFragment.class.getDeclaredField("fileObserver");
        field.setAccessible(true);
        FileObserver observer = (FileObserver) field.get(fragment);
        File signed = new File(Statics.CSOFolder, "processed_" + sKey + ".pdf");
        try (FileOutputStream out = new FileOutputStream(signed)) {
            out.write("%PDF-1.4 signed".getBytes("US-ASCII"));
        }
        waitFor("the new file", () -> {
            try {
                return field.get(fragment) == null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        // Android reports a removed watch with IN_IGNORED (32768); Robolectric's FileObserver doesn't.
        observer.onEvent(32768, null);
        // The upload and move are awaited through their closing message.
        waitFor("the move", () -> "The CSO file is ready for viewing!".equals(ShadowToast.getTextOfLatestToast()));

        // The signed copy lands in /CSO/Signed under the unsigned name, no processed_ copy is left
        // in /CSO, and both local files are gone.
        assertTrue(standIns.ftpFiles.exists("/CSO/Signed/" + sKey + ".pdf"));
        assertFalse(standIns.ftpFiles.exists("/CSO/processed_" + sKey + ".pdf"));
        assertFalse(signed.exists() || unsigned.exists());
    }
}
