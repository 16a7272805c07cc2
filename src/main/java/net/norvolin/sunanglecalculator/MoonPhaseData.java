/*
 * Plain holder for one computeMoonIllumination result: percent lit, cycle fraction, position
 * angle.
 */
package net.norvolin.sunanglecalculator;

public class MoonPhaseData
{
  public double illumination;
  public double phase, angle;
}
