package net.brivaria.dietfix;

/**
 * One question of a weight purpose; yes_pack and no_pack name the packages of each answer.
 */
public class Question {
    String id, titleEn, titleAr, yes_pack, no_pack;

    public Question(String id, String titleEn, String titleAr, String yes_pack, String no_pack) {
        this.id = id;
        this.titleEn = titleEn;
        this.titleAr = titleAr;
        this.yes_pack = yes_pack;
        this.no_pack = no_pack;
    }

    public String getTitleEn() { return titleEn; }
    public String getTitleAr() { return titleAr; }
}
