package com.dalrorio.render;

/**
 * The intense tone filter (shaders/intense.frag).
 */
public class IntensePipeline extends RenderPipeline {
    @Override
    protected String getShaderName() {
        return "intense";
    }
}
