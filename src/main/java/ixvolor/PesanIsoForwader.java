/*
 * Forwards ISO 8583 requests from a peer source to a Dispenda MUX chosen by MTI and field 48, and
 * sends any reply back to that source. The 0200, 0400 and 0401 messages go to mux3 or mux2; 0800
 * goes to mux2; other MTIs are only logged and still reported as handled.
 */
package ixvolor;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISORequestListener;
import org.jpos.iso.ISOSource;
import org.jpos.iso.MUX;
import org.jpos.util.LogEvent;
import org.jpos.util.LogSource;
import org.jpos.util.Logger;
import org.jpos.util.NameRegistrar;

import quavefen.Utility;

public class PesanIsoForwader implements ISORequestListener {

    /**
     * Blocks up to 25 seconds for the MUX reply; any exception from the request or send propagates
     * to process.
     */
    public void kirimTerima(ISOMsg pesan, ISOSource channelKolega, MUX channelDispenda, LogEvent le)
            throws Exception {

        ISOMsg balasanDispenda = channelDispenda.request(pesan, 25000L);

        // Balasan hanya diteruskan jika tidak timeout
        if (balasanDispenda != null) {
            channelKolega.send(balasanDispenda);
        }
    }

    @Override
    public boolean process(ISOSource channelKolega, ISOMsg pesanDariKolega) {
        try {
            MUX channelDispenda2 = NameRegistrar.getIfExists("mux.dispenda-mux2");
            MUX channelDispenda3 = NameRegistrar.getIfExists("mux.dispenda-mux3");
            MUX channelDispenda4 = NameRegistrar.getIfExists("mux.dispenda-mux4");

            // The cast requires the source to be a LogSource; otherwise the exception makes
            // process return false.
            LogEvent le = new LogEvent((LogSource) channelKolega, "PesanIsoForwader");
            String noMti = "";

            noMti = pesanDariKolega.getMTI();

            if (noMti.equals("0200") || noMti.equals("0400") || noMti.equals("0401")) {
                String pesanTeks = pesanDariKolega.getString(48);
                String No_STS = Utility.potong(pesanTeks, 1, 21);
                // No STS lengkap (21 karakter) diteruskan ke mux3, selain itu ke mux2
                if (No_STS.trim().length() >= 21)
                    kirimTerima(pesanDariKolega, channelKolega, channelDispenda3, le);
                else
                    kirimTerima(pesanDariKolega, channelKolega, channelDispenda2, le);
            } else if (noMti.equals("0800")) {
                kirimTerima(pesanDariKolega, channelKolega, channelDispenda2, le);
            }

            // Runs for every MTI, including ones that were not forwarded.
            Logger.log(le);
            return true;
        } catch (Exception e) {
            // Any failure, including a MUX name that is not registered, ends as false so the
            // request counts as not processed.
            e.printStackTrace();
            return false;
        }

    }
}
