package brivorio.miradio.servicio;

import app.radio.player.RadioPlayerService;

/**
 * The player service of the DE flavour.
 */
public class Reproductor_DE extends RadioPlayerService {
}
