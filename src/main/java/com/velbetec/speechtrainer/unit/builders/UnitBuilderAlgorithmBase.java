/*
 * Drives a unit build through a FIFO queue of items to download. Callers peek at the head with
 * getNextItem, download it, then report it with setItemDownloaded, which removes the head, lets
 * the subclass handle the result, and queues at the tail any follow-up items the downloaded item
 * lists.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.Queue;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class UnitBuilderAlgorithmBase implements BuilderAlgorithm {

    private final Queue<ItemToDownload> mItemsToDownload;
    protected final UnitMetadata mUnitMetadata;

    protected abstract void onItemDownloaded(ItemToDownload downloadedItem);

    public UnitBuilderAlgorithmBase(UnitMetadata md) {

        // Assigned before getInitialItemsToDownload runs so the subclass's override can read the
        // metadata.
        mUnitMetadata = md;
        mItemsToDownload = getInitialItemsToDownload();

    }

    protected abstract Queue<ItemToDownload> getInitialItemsToDownload();

    @Override
    public ItemToDownload getNextItem() throws Exception {

        if (mItemsToDownload.size() > 0) {
            // Peek, not poll: the item stays queued until setItemDownloaded. An empty queue
            // throws, so check hasMoreToDownload first.
            return mItemsToDownload.peek();
        } else {
            throw new Exception("All data available!");
        }

    }

    @Override
    public int getActionsLeft() {

        return mItemsToDownload.size();

    }

    @Override
    public boolean hasMoreToDownload() {

        return getActionsLeft() > 0;

    }

    @Override
    public void setItemDownloaded(ItemToDownload downloadedItem) {

        // Removes the head whatever item is passed, so the argument must be the one getNextItem
        // last returned.
        mItemsToDownload.poll();
        onItemDownloaded(downloadedItem);

        if (downloadedItem.additionalItemsToDownload() != null) {
            for (ItemToDownload item2Add : downloadedItem.additionalItemsToDownload()) {
                mItemsToDownload.add(item2Add);
            }
        }
    }

    protected Object parseXML(Class<?> resultType, String serializedXml) throws Exception {

        Serializer serializer = new Persister();

        return serializer.read(resultType, serializedXml);

    }
}
