package net.brivaria.dietfix;

import java.util.ArrayList;

/**
 * The questions of one weight purpose: their keys in server order and, at the same index, each
 * question with its packages.
 */
public class DietPurpose {
    ArrayList<String> questions_keys;
    ArrayList<QuestionPackages> question_packages;

    public DietPurpose(ArrayList<String> questions_keys, ArrayList<QuestionPackages> question_packages) {
        this.questions_keys = questions_keys;
        this.question_packages = question_packages;
    }
}
