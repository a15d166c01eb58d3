package quavefen;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISORequestListener;
import org.jpos.iso.ISOSource;

/**
 * Request listener of the Dispenda host: hands each request to its processor by MTI and sends the
 * answer, with the response MTI, back on the source. Other MTIs are not answered.
 */
public class PesanIsoListener implements ISORequestListener {

    @Override
    public boolean process(ISOSource sumber, ISOMsg pesan) {
        try {
            String noMti = pesan.getMTI();

            if (noMti.equals("0200")) {
                PemrosesTransaksi.proses(pesan);
            } else if (noMti.equals("0400") || noMti.equals("0401")) {
                PemrosesReversal.proses(pesan);
            } else if (noMti.equals("0800")) {
                // Network echo: only the response code is set, and the rest of the request goes
                // back as received.
                pesan.set(39, "00");
            } else {
                return false;
            }

            // The processors answer by changing the request in place; setResponseMTI raises the
            // third digit, so 0200 gives 0210, 0400 gives 0410 and 0800 gives 0810.
            pesan.setResponseMTI();
            sumber.send(pesan);
            return true;
        } catch (Exception e) {
            // Any failure, including one in send, leaves the request unanswered.
            e.printStackTrace();
            return false;
        }
    }
}
