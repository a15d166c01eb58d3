/*
 * Swing client for an ISO 8583 host, using a jPOS ASCIIChannel with the pbb.xml packager.
 * buatKoneksi must run first: it opens the channel and starts two threads, one receiving replies
 * through dengarPesan and one sending an 0800 network message every echointerval seconds.
 * kirimPesan sends a request built from tfNopTahun on its own thread. Replies update taEcho,
 * taBalasan and btnPayment on the Swing event thread.
 */
package rallario;

import java.util.Date;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jpos.iso.ISODate;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.channel.ASCIIChannel;
import org.jpos.iso.packager.GenericPackager;

import quavefen.Utility;

public class MesinIsoClient {

    JTextField tfNopTahun;
    JTextArea taEcho;
    JTextArea taBalasan;
    JButton btnPayment;
    ASCIIChannel koneksi;
    String ip = "192.168.3.243";
    int port = 3001;

    public void buatKoneksi() throws Exception {
        // A new connection closes the one before, so that its listener and echo threads end.
        if (koneksi != null) {
            koneksi.disconnect();
        }
        ISOPackager isopackager = new GenericPackager("pbb.xml");
        koneksi = new ASCIIChannel(ip, port, isopackager);
        koneksi.connect();
        // Both threads test this captured channel, not the koneksi field, so after a reconnect the
        // old threads end with their own channel.
        final ASCIIChannel saluran = koneksi;
        // The listener loops while this connection is up and swallows every exception, so one
        // failed receive does not stop later replies from being read.
        Thread t = new Thread() {
            @Override
            public void run() {
                while (saluran.isConnected()) {
                    try {
                        dengarPesan();
                    } catch (Exception e) {
                    }
                }

            }

        };
        t.start();
        kirimEcho("0041205");
    }

    public void putusKoneksi() throws Exception {
        koneksi.disconnect();
    }
    //Buat Penanda Pesan           

    String stanTunggu = "ready";
    int ulangKirim = 3;
    int waktuTunggu = 10;

    /**
     * Returns at once; exceptions in the sending thread are caught and dropped.
     */
    public void kirimPesan(final String mti, final String jenis) throws Exception {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    threadKirimPesan(mti, jenis);
                } catch (Exception e) {}
        }
    };
    t .start();

}    
    public void threadKirimPesan(String mti, String jenis) throws Exception {
        String stan = "";
        // The STAN is the last six digits of the current millisecond count; for example, a count
        // ending in 987654321 gives 654321, and sends within one millisecond share the same STAN.
        stan = System.currentTimeMillis() + "";
        stan = stan.substring(stan.length() - 6); //ngambil 6 char terakhir

        ISOMsg iSOMsg = new ISOMsg(mti);
        iSOMsg.set(3, jenis);
        
        String noptahun = tfNopTahun.getText();
        
    
        // Field 48 is the text's length run through Utility.padAwal with width 3 and fill "0",
        // then the text, then a fixed sample tail.
        String panjangdata=Utility.padAwal(3, "0", noptahun.length() + "");
            
        iSOMsg.set(48, panjangdata + noptahun + "23101010000098  00000000000023101010000099  00000000000023101010000088  00000000000023101010000078  0000000000002315122100      0015001234567890123456");
//sebagai contoh ------ ----- ----- ----- ----- ----  1---- 2--5 2---8 3---- 3--6 34--- 46-74
        iSOMsg.set(11, stan); //stan
        iSOMsg.set(18, "7012");
        iSOMsg.set(12, ISODate.getTime(new Date()));
        iSOMsg.set(13, ISODate.getDate(new Date()));
        iSOMsg.set(41, "TELLER01");

        //pesan/message
        koneksi.send(iSOMsg);
    }

    public void dengarPesan() throws Exception {
        System.out.println("tunggu");
        ISOMsg balasan = koneksi.receive();

        String mti = balasan.getMTI();
        // Receiving runs on the listener thread, so all Swing updates are handed to the event
        // thread.
        SwingUtilities.invokeLater(() -> {
        if (mti.equals("0810")) {
            taEcho.append(new Date()+">"+balasan.getString(48)+">"+balasan.getString(70)+"\n");
        } else {
            // The payment button shows only after a reply with processing code 360000 and response
            // 00.
            if (balasan.getString(3).equals("360000") && balasan.getString(39).equals("00")) {
                btnPayment.setVisible(true);
            } else {
                btnPayment.setVisible(false);
            }

            if (balasan.getString(11).equals(stanTunggu)) {
                stanTunggu = "ok";
            }

            taBalasan.setText("");
            taBalasan.setText(
                    "mti : " + mti + "\n"
                    + "processing code : " + balasan.getString(3) + "\n"
                    + "stan : " + balasan.getString(11) + "\n"
                    + "response code : " + balasan.getString(39) + "\n"
                    + "pesan : " + balasan.getString(48) + "\n");
        }
        });

    }
    int echointerval = 60;

    public void kirimEcho(final String dispenda) {
        final ASCIIChannel saluran = koneksi;
        Thread t = new Thread() {
            @Override
            public void run() {
                while (saluran.isConnected()) {
                    try {
                        kirimPesanNetwork("0800", "301", dispenda);
                        // echointerval is read on every pass, so a change applies after the
                        // current sleep; a failed send is printed and the loop keeps going.
                        Thread.sleep(echointerval * 1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                }
            }
        };
        t.start();
    }

    public void kirimPesanNetwork(String mti, String jenis, String dispenda) throws Exception {
        ISOMsg iSOMsg = new ISOMsg(mti);
        iSOMsg.set(70, jenis);
        iSOMsg.set(48, dispenda);
        String stan = System.currentTimeMillis() + "";
        stan = stan.substring(stan.length() - 6);
        iSOMsg.set(11, stan); //stan
        koneksi.send(iSOMsg);
    }
}
