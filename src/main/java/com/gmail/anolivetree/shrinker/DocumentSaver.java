/*
 * Writes one encoded image as a new document inside the output directory tree set in the shrink
 * options, then records it in the image database. The name and MIME type come from
 * ImageUtils.buildFileSpec. The directory's document URI is resolved from the tree URI, and a
 * child document is created and filled with the bytes. Only after a successful close is the
 * database updated and the new URI returned. Every failure leaves save as an unchecked throw:
 * ImageException passes through and anything else becomes OutputWriteException.
 */
package com.gmail.anolivetree.shrinker;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.io.OutputStream;

import app.database.ImageDatabase;
import app.error.ImageException;
import app.error.OutputWriteException;
import shrink.ShrinkOption;

public class DocumentSaver {
    private final ShrinkOption config;

    public DocumentSaver(ShrinkOption config) {
        this.config = config;
    }

    /**
     * Never returns null, because each null from the platform calls below is turned into an
     * OutputWriteException before the method can return.
     */
    public Uri save(Context context, ContentResolver resolver, ImageInfo info, EncodedImage encodedImage) {
        try {
            OutputStream os = null;
            try {
                ImageUtils.FileSpec dst = ImageUtils.buildFileSpec(info, this.config.fileNameType, encodedImage.jpeg);
                Uri treeUri = Uri.parse(this.config.outputPath.uri);
                // The tree URI names the granted directory, and createDocument needs that
                // directory as a document URI. So the tree's document id is turned into one here.
                String dirId = DocumentsContract.getTreeDocumentId(treeUri);
                Uri dirDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, dirId);
                if (dirDocUri == null) {
                    throw new OutputWriteException(new RuntimeException("buildDocumentUriUsingTree returned null"));
                }
                Uri docUri = DocumentsContract.createDocument(resolver, dirDocUri, dst.mimeType, dst.name);
                if (docUri == null) {
                    throw new OutputWriteException(new RuntimeException("createDocument returned null"));
                }
                os = resolver.openOutputStream(docUri);
                if (os == null) {
                    throw new OutputWriteException(new RuntimeException("openOutputStream returned null"));
                }
                os.write(encodedImage.data);
                // Closing writes the data out, so a failure here fails the save.
                os.close();
                // The database entry is made only after the write and close succeeded, so a failed
                // save records nothing.
                ImageDatabase.insertOrUpdateImage(context, treeUri, docUri);
                return docUri;
            } catch (ImageException e) {
                // ImageException is rethrown as it is so the caller keeps the specific error;
                // every other exception is wrapped in OutputWriteException.
                throw e;
            } catch (Exception e) {
                throw new OutputWriteException(e);
            } finally {
                // The stream is closed on every path. A failure while closing here is dropped so
                // it cannot replace the exception already in flight.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e2) {
                    }
                }
            }
        } catch (Throwable t) {
            // This lets the checked ImageException leave save without a throws clause. ShrinkTask
            // catches it as ImageException.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
