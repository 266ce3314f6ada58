package pk.brinozo.ui.shcba

/**
 * Ridge profile of one image: the [hp] samples of a [width] x [height] image plus
 * per-block orientation (cos/sin) and weight over a [blockCols] x [blockRows] grid.
 */
internal data class RidgeSignature(
    val hp: DoubleArray,
    val width: Int,
    val height: Int,
    val blockCos: DoubleArray,
    val blockSin: DoubleArray,
    val blockWeight: DoubleArray,
    val blockCols: Int,
    val blockRows: Int,
)
