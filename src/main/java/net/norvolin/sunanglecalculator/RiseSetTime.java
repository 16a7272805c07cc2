package net.norvolin.sunanglecalculator;

/**
 * Holds rise and set clock times. Each field is wrapped only once: a negative hour gains 24, a
 * negative minute gains 60, and exactly 60 minutes carries into the hour.
 */
public class RiseSetTime
{
    int riseHour, riseMinute;
    int setHour, setMinute;

    RiseSetTime(int riseHour, int riseMinute, int setHour, int setMinute)
    {
        this.riseHour = riseHour;
        this.riseMinute = riseMinute;
        this.setHour = setHour;
        this.setMinute = setMinute;

        // If the rise time is before the start of the day, wrap it around and carry full minutes over...
        if (this.riseHour < 0)
            this.riseHour += 24;
        if (this.riseMinute < 0)
            this.riseMinute += 60;
        // Rounding to the nearest minute upstream can produce 60, e.g. 6 h 59.7 min becomes 7:00.
        if (this.riseMinute == 60)
        {
            this.riseMinute = 0;
            this.riseHour++;
        }

        // Same wrapping for the set time...
        if (this.setHour < 0)
            this.setHour += 24;
        if (this.setMinute < 0)
            this.setMinute += 60;
        if (this.setMinute == 60)
        {
            this.setMinute = 0;
            this.setHour++;
        }
    }
}
