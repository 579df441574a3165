/*
 * Builds the dot grid once: a cell becomes '#' when it lies inside an ellipse centred on the grid.
 */
package com.dalletor.app.ui

/** The dot map's grid: 44 rows of 112 columns, '#' a dot. A plain solid oval stands in for the land. */
object WorldMap {
    val land: List<String> = List(44) { y ->
        String(CharArray(112) { x ->
            val dx = (x - 55.5) / 52
            val dy = (y - 21.5) / 20
            if (dx * dx + dy * dy <= 1) '#' else ' '
        })
    }
}
