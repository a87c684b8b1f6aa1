package id.prironix.gudang.printer;

import java.io.IOException;

/** Sambungan keluaran mentah ke printer (Bluetooth SPP / TCP). */
public interface PrinterLink {
    /** true bila sambungan saat ini masih hidup. */
    boolean isConnected();

    /** Tulis data mentah ke printer. */
    void write(byte[] data) throws IOException;

    /** Tutup sambungan. */
    void close();
}
