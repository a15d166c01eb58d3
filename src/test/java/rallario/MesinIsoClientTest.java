package rallario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import quavefen.Gerbang;

/** The teller client against the gateway that the tests boot. */
class MesinIsoClientTest {

    static void tunggu(BooleanSupplier syarat) throws Exception {
        // Polls every 100 ms for up to 30 s, because the client writes its replies from its own
        // threads.
        long batas = System.currentTimeMillis() + 30000;
        while (!syarat.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < batas, "tidak ada balasan");
            Thread.sleep(100);
        }
    }

    /** Live threads of the client's own loops: listener, sender and echo. */
    static long threadKlien() {
        // Only anonymous classes such as MesinIsoClient$1 match; lambdas and named nested classes
        // do not.
        return Thread.getAllStackTraces().values().stream().filter(tumpukan -> Arrays.stream(tumpukan)
                .anyMatch(f -> f.getClassName().matches("rallario\\.MesinIsoClient\\$\\d+"))).count();
    }

    @Test
    void echoInquiryLaluPayment() throws Exception {
        // Boots the gateway unless an earlier test in this JVM already did.
        Gerbang.nyalakan();
        // Field 48 starts with the text's length in 3 digits, so the host reads "018" + the text.
        Gerbang.buatSts("018STS260000000000007", 0, 50000, 1000);
        MesinIsoClient klien = new MesinIsoClient();
        klien.tfNopTahun = new JTextField("STS260000000000007");
        klien.taEcho = new JTextArea();
        klien.taBalasan = new JTextArea();
        klien.btnPayment = new JButton();
        // Hidden as FormClient does, so the later check proves the inquiry answer made it visible.
        klien.btnPayment.setVisible(false);
        klien.ip = "127.0.0.1";
        // A small interval makes the first echo show up within the wait.
        klien.echointerval = 1;

        klien.buatKoneksi();
        tunggu(() -> !klien.taEcho.getText().isEmpty());

        klien.kirimPesan("0200", "360000");
        tunggu(() -> klien.taBalasan.getText().contains("processing code : 360000"));
        assertTrue(klien.taBalasan.getText().contains("response code : 00"));
        assertTrue(klien.btnPayment.isVisible());

        klien.kirimPesan("0200", "560000");
        tunggu(() -> klien.taBalasan.getText().contains("processing code : 560000"));
        assertTrue(klien.taBalasan.getText().contains("response code : 00"));
        assertEquals("1", Gerbang.ambil("SELECT Status_Bayar FROM dbo.STS_History WHERE No_STS=?",
                "018STS260000000000007"));

        // Connecting again ends the first connection's listener and echo; disconnecting ends the rest.
        klien.buatKoneksi();
        tunggu(() -> threadKlien() == 2);
        klien.putusKoneksi();
        tunggu(() -> threadKlien() == 0);
    }
}
