package com.lb.ltdrawer.timeline;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * this class creates frame models
 */
public class FrameFactory {

    /**
     * create a black frame at timestamp 0
     * @param width the frame width
     * @param height the frame height
     * @return the frame
     */
    public static FrameModel blackFrame(int width, int height) {
        // A new TYPE_INT_RGB image is all zero, so black.
        return new FrameModel(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), 0);
    }

    /**
     * read the frames of a GIF, each drawn over the one before at its offset; a frame's delay is
     * its gap from the previous frame, so its timestamp is the sum of the delays up to its own
     * @param reader the reader, its input set
     * @return the frames, full images of the GIF's logical screen size
     * @throws IOException when the GIF cannot be read
     */
    public static List<FrameModel> readGIF(ImageReader reader) throws IOException {
        // Every frame is the logical screen size, whatever the size of each image in the GIF.
        IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                "LogicalScreenDescriptor");
        int width = attribute(screen, "logicalScreenWidth");
        int height = attribute(screen, "logicalScreenHeight");

        List<FrameModel> frames = new ArrayList<>();
        BufferedImage previous = null;
        long timestamp = 0;
        // With allowSearch true the reader counts every image in the stream.
        for (int i = 0; i < reader.getNumImages(true); ++i) {
            Object metadata = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = child(metadata, "GraphicControlExtension");
            IIOMetadataNode descriptor = child(metadata, "ImageDescriptor");
            // GIF delays count hundredths of a second
            if (control != null) {
                // Example: delays 10 and 10 give timestamps 100 and 200 ms. A frame with no
                // GraphicControlExtension keeps the timestamp before it.
                timestamp += 10L * attribute(control, "delayTime");
            }

            // ARGB, so transparent pixels of the new image leave the previous frame showing.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // Each frame starts from the whole previous frame, whatever disposal method the GIF
            // names.
            g.drawImage(previous, 0, 0, null);
            g.drawImage(reader.read(i), attribute(descriptor, "imageLeftPosition"),
                    attribute(descriptor, "imageTopPosition"), null);
            g.dispose();

            frames.add(new FrameModel(image, timestamp));
            previous = image;
        }
        return frames;
    }

    private static IIOMetadataNode child(Object node, String name) {
        // Only the first element of that name; null when there is none, which the
        // GraphicControlExtension check relies on.
        return (IIOMetadataNode) ((IIOMetadataNode) node).getElementsByTagName(name).item(0);
    }

    private static int attribute(IIOMetadataNode node, String name) {
        return Integer.parseInt(node.getAttribute(name));
    }
}
