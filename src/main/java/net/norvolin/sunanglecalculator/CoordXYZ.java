package net.norvolin.sunanglecalculator;

/**
 * A point in 3D space, starting at the origin.
 */
public class CoordXYZ {
    double x;
    double y;
    double z;
}
