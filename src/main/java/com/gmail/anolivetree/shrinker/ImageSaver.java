/*
 * Writes an already encoded image to the user's chosen output location and returns a Uri for it.
 * getSaver picks the strategy from the output path type. A plain directory path goes to
 * ImageSaver44, which writes a File and registers it with MediaStore. Any other type goes to
 * ImageSaver50, which creates a document through the Storage Access Framework under a granted tree
 * Uri. Both record the new output in ImageDb; ImageSaver44 does so only when MediaStore returns a
 * Uri.
 */
package com.gmail.anolivetree.shrinker;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.db.ImageDb;
import com.gmail.anolivetree.error.OutputFileWriteError;
import com.gmail.anolivetree.lib.OutputDir;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import shrink.ShrinkOption;

/**
 * 変換後の画像を、外部(SDカードなど)に保存する。
 */
public abstract class ImageSaver {
    /**
     * Only OutputDir.Type.PATH selects the file-based saver; every other type is treated as a
     * document tree Uri string.
     */
    public static ImageSaver getSaver(ShrinkOption option) {
        if (option.outputPath.type == OutputDir.Type.PATH) {
            return new ImageSaver44(option);
        } else {
            return new ImageSaver50(option);
        }
    }

    /**
     * 出力ファイルを保存します。
     */
    public abstract Uri saveImage(Context ctx, ContentResolver cr, Uri originalUri,
                                  InputResourceInfo inInfo, OutFileInfo outFileInfo)
            throws ISError;


    /**
     * Saves into the filesystem directory named by option.outputPath.path, using Shrink for both
     * the file name and the write.
     */
    public static class ImageSaver44 extends ImageSaver {
        private final ShrinkOption option;

        public ImageSaver44(ShrinkOption option) {
            this.option = option;
        }

        @Override
        public Uri saveImage(Context ctx, ContentResolver cr, Uri originalUri, InputResourceInfo inInfo, OutFileInfo outFileInfo)
                throws ISError
        {
            // ファイル名を決める。
            String fileName = Shrink.makeFileName(inInfo, option.fileNameType, outFileInfo.isJpeg, option.outputPath.path);

            // ファイルに書き出す。
            File file = Shrink.writeToFile(cr, option.outputPath.path, fileName, outFileInfo.data);

            Uri newUri = null;
            String title = fileName;
            newUri = MediaStoreUtil.registerImageToDb(cr, title, file, outFileInfo);
            if (newUri != null) {
                // Stores the source Uri against the new content Uri, along with the file's
                // directory and its full path.
                ImageDb.insertFilePath(ctx, originalUri, newUri, file.getParent(), file.getPath());
            }

            if (newUri == null) {
                // 例外的な場合のフォールバック
                newUri = Uri.fromFile(file);
            }

            return newUri;
        }
    }

    /**
     * Needs API 21 for DocumentsContract tree Uris. option.outputPath.uri must hold a tree Uri
     * string, since getTreeDocumentId is applied to it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class ImageSaver50 extends ImageSaver {
        private final ShrinkOption option;

        public ImageSaver50(ShrinkOption option) {
            this.option = option;
        }

        @Override
        public Uri saveImage(Context ctx, ContentResolver cr, Uri originalUri, InputResourceInfo inInfo, OutFileInfo outFileInfo)
                throws ISError
        {
            Uri newUri = null;
            OutputStream out = null;
            try {
                // Only a display name and MIME type are chosen here, from the input info and the
                // naming option; the document provider creates the document itself.
                Shrink.OutputFileNameCand cand =
                        Shrink.makeFileNameForDocumentContracts(inInfo, option.fileNameType, outFileInfo.isJpeg);
                Uri uri = Uri.parse(option.outputPath.uri);
                // Converts the tree Uri into the document Uri of the tree's root, which
                // createDocument needs as the parent.
                Uri tree = DocumentsContract.buildDocumentUriUsingTree(uri,
                        DocumentsContract.getTreeDocumentId(uri));
                if (tree == null) {
                    throw new OutputFileWriteError(new RuntimeException("buildDocumentUriUsingTree returned null"));
                }

                // Each null result below becomes an OutputFileWriteError, so the method never
                // returns null.
                newUri = DocumentsContract.createDocument(cr, tree, cand.mimeType, cand.displayName);
                if (newUri == null) {
                    throw new OutputFileWriteError(new RuntimeException("createDocument returned null"));
                }
                out = cr.openOutputStream(newUri);
                if (out == null) {
                    throw new OutputFileWriteError(new RuntimeException("openOutputStream returned null"));
                }

                // ファイルに書き出す。
                out.write(outFileInfo.data);

                // The tree Uri and the new document Uri are recorded only after the bytes have
                // been written without an exception.
                ImageDb.insertDocumentUri(ctx, uri, newUri);
            } catch (ISError e) {
                // An ISError raised above is rethrown as it is; the next catch wraps every other
                // exception in OutputFileWriteError.
                throw e;
            } catch (Exception e) {
                throw new OutputFileWriteError(e);
            } finally {
                // The stream is closed on both success and failure. A close error is dropped so
                // that it cannot replace the original exception or the result.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
            return newUri;
        }
    }
}
