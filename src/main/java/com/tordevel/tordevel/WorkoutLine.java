/*
 * One list row: either a day header with day_name, or an exercise.
 */
package com.tordevel.tordevel;

import java.io.Serializable;

public class WorkoutLine implements Serializable {
    Integer id;
    String day_name;
    String exercise;
    String series;
    String reps;
    String rest;
    String url;
}
