package com.dalrorio.render;

/**
 * The sloppy tone filter (shaders/sloppy.frag).
 */
public class SloppyPipeline extends RenderPipeline {
    @Override
    protected String getShaderName() {
        return "sloppy";
    }
}
