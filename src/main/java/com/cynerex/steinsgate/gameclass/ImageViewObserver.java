package com.cynerex.steinsgate.gameclass;

import org.kd.layers.KDImageView;

/**
 * The feathering layer of the game view: shows the blurred capture that GameView.drawFeatheringLayer
 * gives it, as a plain KDImageView.
 */
public class ImageViewObserver extends KDImageView {
}
