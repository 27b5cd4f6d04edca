/* Stand-in for FAAC over Debian's libvo-aacenc: see faac.h. */
#include <stdlib.h>
#include <vo-aacenc/voAAC.h>
#include <vo-aacenc/cmnMemory.h>

#include "faac.h"

struct faacEncoder {
    faacEncConfiguration config;
    unsigned long sampleRate;
    unsigned int channels;
    VO_AUDIO_CODECAPI api;
    VO_HANDLE codec;
    VO_MEM_OPERATOR memory;
};

faacEncHandle faacEncOpen(unsigned long sampleRate, unsigned int numChannels,
                          unsigned long *inputSamples, unsigned long *maxOutputBytes)
{
    struct faacEncoder *e = calloc(1, sizeof(*e));
    VO_CODEC_INIT_USERDATA user = { VO_IMF_USERMEMOPERATOR, &e->memory };
    e->memory.Alloc = cmnMemAlloc;
    e->memory.Copy = cmnMemCopy;
    e->memory.Free = cmnMemFree;
    e->memory.Set = cmnMemSet;
    e->memory.Check = cmnMemCheck;
    e->memory.Compare = cmnMemCompare;
    e->memory.Move = cmnMemMove;
    if (voGetAACEncAPI(&e->api) != VO_ERR_NONE || e->api.Init(&e->codec, VO_AUDIO_CodingAAC, &user) != VO_ERR_NONE) {
        free(e);
        return NULL;
    }
    e->sampleRate = sampleRate;
    e->channels = numChannels;
    e->config = (faacEncConfiguration){ LOW, 64000, 1, FAAC_INPUT_16BIT };
    *inputSamples = 1024 * numChannels;
    *maxOutputBytes = 768 * numChannels + 7;
    return e;
}

faacEncConfigurationPtr faacEncGetCurrentConfiguration(faacEncHandle e)
{
    return &e->config;
}

int faacEncSetConfiguration(faacEncHandle e, faacEncConfigurationPtr config)
{
    if (config->aacObjectType != LOW || config->inputFormat != FAAC_INPUT_16BIT)
        return 0;
    e->config = *config;
    AACENC_PARAM param = { e->sampleRate, config->bitRate * e->channels, e->channels, config->outputFormat };
    return e->api.SetParam(e->codec, VO_PID_AAC_ENCPARAM, &param) == VO_ERR_NONE;
}

int faacEncEncode(faacEncHandle e, int32_t *inputBuffer, unsigned int samplesInput,
                  unsigned char *outputBuffer, unsigned int bufferSize)
{
    VO_CODECBUFFER in = { (VO_PBYTE)inputBuffer, samplesInput * 2, 0 };
    VO_CODECBUFFER out = { outputBuffer, bufferSize, 0 };
    VO_AUDIO_OUTPUTINFO info;
    if (samplesInput == 0 || e->api.SetInputData(e->codec, &in) != VO_ERR_NONE)
        return 0;
    VO_U32 ret = e->api.GetOutputData(e->codec, &out, &info);
    if (ret == VO_ERR_INPUT_BUFFER_SMALL)
        return 0;
    return ret == VO_ERR_NONE ? (int)out.Length : -1;
}

int faacEncClose(faacEncHandle e)
{
    e->api.Uninit(e->codec);
    free(e);
    return 0;
}
