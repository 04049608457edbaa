/*
 * Holds one diet package with the API's text values and a getter per field; with no setters, a
 * Package cannot change once built. Nothing here checks or parses a value, so price,
 * price_after_discount and background_color reach a reader as raw text, and a screen that draws
 * them must convert them itself.
 */
package net.brivaria.dietfix;

/**
 * A diet package as the API sends it; every field is kept as the text the server gives.
 */
public class Package {
    /**
     * price and price_after_discount are independent fields; nothing here relates one to the
     * other.
     */
    String id, titleAr, titleEn, detailsAr, detailsEn, price, price_after_discount, active, show_mobile, photo, background_color;

    public Package(String id, String titleAr, String titleEn, String detailsAr, String detailsEn, String price,
                   String price_after_discount, String active, String show_mobile, String photo, String background_color) {
        this.id = id;
        this.titleAr = titleAr;
        this.titleEn = titleEn;
        this.detailsAr = detailsAr;
        this.detailsEn = detailsEn;
        this.price = price;
        this.price_after_discount = price_after_discount;
        this.active = active;
        this.show_mobile = show_mobile;
        this.photo = photo;
        this.background_color = background_color;
    }

    public String getId() { return id; }
    public String getTitleAr() { return titleAr; }
    public String getTitleEn() { return titleEn; }
    public String getDetailsAr() { return detailsAr; }
    public String getDetailsEn() { return detailsEn; }
    public String getPrice() { return price; }
    public String getPrice_after_discount() { return price_after_discount; }
    public String getActive() { return active; }
    public String getShow_mobile() { return show_mobile; }
    public String getPhoto() { return photo; }
    public String getBackground_color() { return background_color; }
}
