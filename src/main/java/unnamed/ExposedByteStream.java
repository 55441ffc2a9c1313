/*
 * Exposes the ByteArrayOutputStream array directly, avoiding the copy that toByteArray makes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream{

    public ExposedByteStream(final int size){
        super(size);
    }

    public final byte[] getBuffer(){
        return this.buf;
    }

    /**
     * The count resets to 0, so later writes fill the new array from its start.
     */
    public final void setBuffer(final byte[] buf){
        this.buf = buf;
        super.reset();
    }

    public final void writeTo(final OutputStream out) throws IOException{
        out.write(this.buf, 0, this.count);
    }
}
