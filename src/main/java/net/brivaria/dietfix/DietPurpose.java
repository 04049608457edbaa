package net.brivaria.dietfix;

import java.util.ArrayList;

/**
 * The questions of one weight purpose: their keys in server order and, at the same index, each
 * question with its packages.
 */
public class DietPurpose {
    ArrayList<String> questions_keys;
    ArrayList<QuestionPackages> guestion_packages;

    public DietPurpose(ArrayList<String> questions_keys, ArrayList<QuestionPackages> guestion_packages) {
        this.questions_keys = questions_keys;
        this.guestion_packages = guestion_packages;
    }
}
