package com.velbetec.payments.playstore.pojos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SkuDetails {
    /**
     * Meaning: The type of the product.
     */
    @Expose
    @SerializedName("type")
    private String mType;

    /**
     * Meaning: The price of the product formatted in the local currency.
     */
    @Expose
    @SerializedName("price")
    private String mPrice;

    /**
     * Meaning: The title of the product.
     */
    @Expose
    @SerializedName("title")
    private String mTitle;
    @Expose

    /**
     * Meaning: The description of the product.
     */
    @SerializedName("description")
    private String mDescription;
    @Expose

    /**
     * Meaning: The product ID for the product.
     */
    @SerializedName("productId")
    private String mSku;

    private String mJson;
    private String mItemType;

    /**
     * The item type defaults to "inapp".
     */
    public static synchronized SkuDetails create(String jsonSkuDetails) throws JsonSyntaxException {
        return create("inapp", jsonSkuDetails);
    }

    public static synchronized SkuDetails create(String itemType, String jsonSkuDetails) throws JsonSyntaxException {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        SkuDetails result = gson.fromJson(jsonSkuDetails, SkuDetails.class);
        // The raw JSON is kept for toString, and the item type comes from the caller, not from the
        // JSON.
        result.mJson = jsonSkuDetails;
        result.mItemType = itemType;
        return result;
    }

    /**
     * @return indicates whether this item is a subscription or an inapp item.
     */
    public String getItemType() { return mItemType; }
    /** @return The product ID for the product. */
    public String getSku() { return mSku; }
    /** @return The type of the product. */
    public String getType() { return mType; }
    /** @return The price of the product formatted in the local currency. */
    public String getPrice() { return mPrice; }
    /** @return The title of the product. */
    public String getTitle() { return mTitle; }
    /** @return The description of the product. */
    public String getDescription() { return mDescription; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
