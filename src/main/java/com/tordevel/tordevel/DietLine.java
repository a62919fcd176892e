/*
 * One row of a diet list; Serializable so day lists can travel in Bundles.
 */
package com.tordevel.tordevel;

import java.io.Serializable;

public class DietLine implements Serializable {
    Integer id;
    Integer day_num;
    String day_name;
    String meal_name;
    String food_name;
    String food_quantity;
    Integer quantities = 0;
}
