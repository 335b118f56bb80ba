import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ConnectionInputStream extends InputStream {
   private static int BUFFER_SIZE = 8192;
   public ServerConnection connection;
   public byte[] pendingBuffer;
   public boolean aborted;
   public boolean keepOpen;
   public boolean timedOut;
   public int connectionId;
   public int status;
   private DataInputStream input;
   private final byte[] buffer;
   private int checksum;
   // 0: data is delivered by the session into pendingBuffer; 1: data is read from the wrapped stream.
   private int asyncMode;
   private int available;
   public int offset;
   public int bytesQueued;
   public int totalRead;
   public int chunkSize;
   public boolean notifyDone;

   public ConnectionInputStream(InputStream stream) {
      this.checksum = 0;
      this.asyncMode = 1;
      this.buffer = new byte[BUFFER_SIZE];
      this.input = new DataInputStream(stream);
   }

   public ConnectionInputStream() {
      this.checksum = 0;
      this.asyncMode = 0;
      this.buffer = new byte['\u0001'];
   }

   public final int getStatusFlags() {
      return Settings.extendedStatus?this.status | 16:this.status;
   }

   public final int read() throws IOException {
      if(this.asyncMode == 0) {
         this.read(this.buffer, 0, 1);
         return this.buffer[0] & 255;
      } else {
         if(this.available <= 0) {
            this.offset = 0;
            this.available = -1;
            this.available = this.input.read(this.buffer, 0, BUFFER_SIZE);
            if(this.available > 0) {
               this.totalRead += this.available;
            }

            if(this.available < 0) {
               return -1;
            }
         }

         --this.available;
         return this.buffer[this.offset++] & 255;
      }
   }

   public final int read(byte[] data, int off, int len) throws IOException {
      if(this.asyncMode == 0) {
         this.bytesQueued += len;
         this.offset = off;
         this.totalRead = len;
         this.pendingBuffer = data;
         Settings.notifyWaiters((Object)this);

         // Wait until the session has filled the buffer and cleared pendingBuffer.
         do {
            if(this.aborted && this.pendingBuffer != null) {
               throw new IOException();
            }

            if(this.pendingBuffer == null) {
               return this.totalRead;
            }

            this.connection.checkTimeout(this);
            Settings.waitOn((Object)this, 1000);
         } while(true);
      } else {
         int copied = 0;
         if(this.available > 0) {
            int count;
            System.arraycopy(this.buffer, this.offset, data, off, count = Settings.minInt(this.available, len));
            copied = 0 + count;
            this.available -= count;
            this.offset += count;
            off += count;
            len -= count;
         }

         int read;
         for(; len > 0; len -= read) {
            if((read = this.input.read(data, off, len)) < 0) {
               if(copied == 0) {
                  return -1;
               }

               return copied;
            }

            this.totalRead += read;
            copied += read;
            off += read;
         }

         return copied;
      }
   }

   public final void close() throws IOException {
      if(this.asyncMode == 0) {
         this.connection.startDownload(this.connectionId, 6);
      } else {
         this.input.close();
      }
   }

   public final void finish(boolean closeNow, boolean notifyDone) throws IOException {
      this.aborted = true;
      this.notifyDone = notifyDone;
      if(closeNow) {
         this.close();
      }

   }

   public final void abort() throws IOException {
      this.close();
      this.status = 32;
      Settings.notifyAborted(true);
   }

   public final void wake() {
      this.connection.release();
   }

   public final boolean isConnected() {
      return this.connection.loaded;
   }

   public final String getErrorText() {
      return this.timedOut?"Timeout":this.connection.title;
   }

   public final void updateChecksum(byte[] data, int start, int length) {
      int end;
      long sum = (long)this.checksum;

      for(end = start + length; start < end; ++start) {
         if((sum += (long)(data[start] & 255)) > 2147483647L) {
            sum %= 2147483647L;
         }
      }

      this.checksum = (int)sum;
   }

   public final int getChecksum() {
      return this.checksum;
   }
}
