package com.jalroto.hx.util;

import static org.junit.Assert.*;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.hx.entity.ArhythmiaEntity;
import com.jalroto.hx.ui.report.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.List;

/** ECG decoding of both file formats and the arrhythmia counts taken from them. */
@RunWith(RobolectricTestRunner.class)
public class EcgParseManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLiveFileIsDecodedAtItsHeadRateAndAnalysed() throws Exception {
        BleConstants.oneSecondFrame = 150;
        File file = ReportJobs.realTimeFile(tmp.newFile("live.ecg"));
        BleConstants.oneSecondFrame = 250;
        final int[] replayed = {-1};
        EcgParseManager manager = new EcgParseManager(null, new EcgParseManager.ParseCallback() {
            public void ecgReadFile() {
            }

            public void readEcgComplete(int length) {
                replayed[0] = length;
            }

            public void parseOfflineFinish(List<SynthesizeEntity> list) {
            }
        });

        ArhythmiaEntity result = manager.parseRealEcgFile(file, false);

        assertEquals(150, BleConstants.oneSecondFrame);
        assertEquals(1, result.pvc.count);
        assertEquals(1, result.tachycardia.count);
        assertEquals(0, result.bradycardia.count + result.apb.count + result.arrest.count + result.vt.count);
        assertEquals(2, result.getTotal());
        // replay: every sample, filtered, handed to the replay screen
        manager.parseRealEcgFile(file, true);
        assertEquals(30 * 150, replayed[0]);
        assertEquals(30 * 150, EcgNewAct.ecgActList.size());
    }

    @Test
    public void anOfflineFileIsDecodedInPacketPairsAt250() throws Exception {
        File file = ReportJobs.offlineFile(tmp.newFile("offline.ecg"));
        EcgParseManager manager = new EcgParseManager(null, null);

        List<SynthesizeEntity> list = manager.parseEcgOfflineFile(file, false);

        assertEquals(250, BleConstants.oneSecondFrame);
        assertEquals(15 / 2, list.size()); // the last odd packet has no partner
        SynthesizeEntity first = list.get(0);
        assertEquals(15, first.allPackage);
        assertEquals(75, first.hr);
        assertEquals(1000, first.step);
        assertEquals(38, first.rmssd);
        assertEquals(2, first.time);
        assertEquals(3650, first.temp);
        assertEquals(115, list.get(3).hr); // packets 7/8: seconds 12..15
        assertEquals(1, first.RR_Pvc);
        assertTrue(first.RR_Tachycardia >= 1);
        assertEquals(0, first.RR_Bradycardia + first.arrest + first.vt);
    }

    @Test
    public void aFileOverOneChunkEndsWithItsLastPacket() throws Exception {
        int packets = 20002; // one full chunk of 20000 packets and a last chunk of two
        File file = tmp.newFile("long.ecg");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            for (int p = 1; p <= packets; p++) {
                byte[] b = new byte[1024];
                b[0] = (byte) packets;
                b[1] = (byte) (packets >> 8);
                b[2] = (byte) p;
                b[3] = (byte) (p >> 8);
                b[8] = (byte) p; // an even packet's time
                b[9] = (byte) (p >> 8);
                out.write(b);
            }
        }

        List<SynthesizeEntity> list = new EcgParseManager(null, null).parseEcgOfflineFile(file, false);

        assertEquals(packets / 2, list.size());
        assertEquals(packets, list.get(list.size() - 1).time);
    }
}
