package net.brivaria.dietfix;

/**
 * One day of the meals calendar strip; date is yyyy-MM-dd and pos the cell's index in the strip.
 */
public class CalendarDayCell {
    String day, dayName, month, monthAr, year, date;
    boolean isSelected;
    int pos;

    public CalendarDayCell(String day, String dayName, String month, String monthAr, String year, String date,
                           boolean isSelected, int pos) {
        this.day = day;
        this.dayName = dayName;
        this.month = month;
        this.monthAr = monthAr;
        this.year = year;
        this.date = date;
        this.isSelected = isSelected;
        this.pos = pos;
    }
}
