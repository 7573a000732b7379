// Plays the viewer host's part, and no more: opens a PNG, reads its header, decodes it through the
// plug-in into a RasterImage and writes the picture out as PNG.

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import codec.png.jiPngDecoder;
import ji.document.DocumentOptions;
import ji.document.ab;
import ji.filter.DecodeRequest;
import ji.filter.png.PngChunkDecoder;
import ji.image.ImageInfo;
import ji.image.RasterImage;
import ji.io.SeekableInput;
import ji.io.SourceInputStream;
import ji.util.OptionUtil;
import ji.v1event.StatusListener;

public class ViewerExample
{
    /**
     * The eight-byte signature that the PNG standard puts at the start of every PNG file; main
     * compares the first eight bytes of the input against it.
     */
    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: ViewerExample input.png output.png [mono] [alpha] [filecache]");
            System.exit(2);
        }
        // The input path also serves as the document id: options are set under it here, and the
        // same id goes to readImageInfo and DecodeRequest, so these flags reach only this decode.
        final String id = args[0];
        // Arguments after the two paths are flags, and any flag not listed below ends the program
        // with status 2.
        for (int i = 2; i < args.length; i++)
        {
            switch (args[i])
            {
                case "mono":
                    OptionUtil.set(DocumentOptions.MONO_OPTION, true, id);
                    break;
                case "alpha":
                    OptionUtil.set(DocumentOptions.ALPHA_OPTION, true, id);
                    break;
                case "filecache":
                    // The filecache flag sets both ab.gk and ab.hj for this id.
                    OptionUtil.set(ab.gk, true, id);
                    OptionUtil.set(ab.hj, true, id);
                    break;
                default:
                    System.err.println("unknown option " + args[i] + ": use mono, alpha or filecache");
                    System.exit(2);
            }
        }

        final SeekableInput in;
        try
        {
            in = new SeekableInput(args[0]);
        }
        catch (FileNotFoundException e)
        {
            System.err.println("cannot open " + args[0]);
            System.exit(1);
            // The compiler does not know that System.exit never returns, so without this return
            // the final variable in would not be definitely assigned after the try.
            return;
        }
        // This form of try-with-resources takes the existing variable, and it closes the input on
        // every way out of the block.
        try (in)
        {
            final byte[] signature = new byte[8];
            // The read leaves the input just past the signature, where the decoder starts reading.
            // A short read or a mismatch ends the program with status 1.
            if (in.read(signature) != 8 || !Arrays.equals(signature, PNG_SIGNATURE))
            {
                System.err.println(args[0] + " is not a PNG file");
                System.exit(1);
            }

            final PngChunkDecoder decoder = new jiPngDecoder();
            final StatusListener listener = event -> System.out.println("decoded " + event.getText() + "%");
            final ImageInfo info = decoder.readImageInfo(args[0], listener, in, 0, id);
            System.out.println(info.description + ", " + info.getWidth() + " x " + info.getHeight() + ", "
                + info.bitsPerPixel + " bits per pixel");

            // The target is sized from the header. decode is given the same input, info and id as
            // readImageInfo, and getImage yields the filled picture for ImageIO.
            final RasterImage picture = new RasterImage(info.getWidth(), info.getHeight());
            decoder.decode(picture, new DecodeRequest(in, info, args[0], listener, id), new SourceInputStream(in));
            ImageIO.write(picture.getImage(), "png", new File(args[1]));
            System.out.println("wrote " + args[1]);
        }
    }
}
