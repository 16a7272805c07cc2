/*
 * Plain holder for five doubles (RA, Dec, Dist, azimuth, elevation), each copied unchanged from
 * the matching constructor argument.
 */
package net.norvolin.sunanglecalculator;

public class AzimuthElevation {
    double RA;
    double Dec;
    double Dist;
    double azimuth;
    double elevation;

    /**
     * Package-private, so only classes in this package can create one.
     */
    AzimuthElevation(double ra, double dec, double dist, double fAzimuth, double fElevation)
    {
        RA = ra;
        Dec = dec;
        Dist = dist;
        azimuth = fAzimuth;
        elevation = fElevation;
    }
}
