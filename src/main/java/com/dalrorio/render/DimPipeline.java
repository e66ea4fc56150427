package com.dalrorio.render;

/**
 * The dim tone filter (shaders/dim.frag).
 */
public class DimPipeline extends RenderPipeline {
    @Override
    protected String getShaderName() {
        return "dim";
    }
}
