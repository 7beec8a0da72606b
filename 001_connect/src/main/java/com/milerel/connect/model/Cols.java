package com.milerel.connect.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The columns of an Operation, in the order they were added.
 */
@Data
public class Cols {

    /**
     * Starts empty, so withCol can append without a null check.
     */
    private List<Col> col = new ArrayList<>();

    public Cols withCol(Col col) {
        this.col.add(col);
        return this;
    }
}
