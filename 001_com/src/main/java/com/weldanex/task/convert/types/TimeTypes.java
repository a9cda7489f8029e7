/*
 * Four time units, each tied to an integer code from 1 for second to 4 for day.
 */
package com.weldanex.task.convert.types;

public enum TimeTypes {
    second(1),
    minute(2),
    hours(3),
    day(4);

    public Integer getType() {
        return type;
    }

    private Integer type;

    TimeTypes(Integer type){
        this.type = type;
    }
}
