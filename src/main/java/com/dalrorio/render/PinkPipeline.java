package com.dalrorio.render;

/**
 * The pink tone filter (shaders/pink.frag).
 */
public class PinkPipeline extends RenderPipeline {
    @Override
    protected String getShaderName() {
        return "pink";
    }
}
