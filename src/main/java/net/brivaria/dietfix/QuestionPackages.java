package net.brivaria.dietfix;

import java.util.ArrayList;

/**
 * A question with the packages that remain after answering it yes or no.
 */
public class QuestionPackages {
    ArrayList<Package> yes_packages;
    ArrayList<Package> no_packages;
    Question question;

    public QuestionPackages(ArrayList<Package> yes_packages, ArrayList<Package> no_packages, Question question) {
        this.yes_packages = yes_packages;
        this.no_packages = no_packages;
        this.question = question;
    }
}
